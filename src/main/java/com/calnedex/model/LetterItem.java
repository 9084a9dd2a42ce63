/*
 * Carries one letter's data as a plain bean filled through setters. In the letter grid, enabled
 * hides the lock icon and allows taps, active sets the text color and flips on each tap, and vowel
 * usually adds top padding to the letter.
 */
package com.calnedex.model;

/**
 * Contains letter info.
 */
public class LetterItem {

    private int id;
    private String html;
    private String name;
    private String resultText;
    private String hint;
    private boolean vowel;
    private boolean active;
    private boolean enabled;
    private boolean revealed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Parsed as HTML before display, so character entities here render as the letter itself.
     */
    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResultText() {
        return resultText;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public boolean isVowel() {
        return vowel;
    }

    public void setVowel(boolean vowel) {
        this.vowel = vowel;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Changes only this object; the letter grid writes the new state to the database itself.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRevealed() {
        return revealed;
    }

    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }
}
