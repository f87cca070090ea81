// Stand-in for the host's net.minecraft.client.resources.language.LanguageManager.
package net.minecraft.client.resources.language;

/** Knows the selected language code. */
public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
