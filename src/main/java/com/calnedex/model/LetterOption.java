/*
 * Carries one letter option as three read-only values. Its getters use shorter names than the
 * fields: getId returns letterId, getLetter returns letterUnicode and getImageName returns
 * letterImage.
 */
package com.calnedex.model;

/**
 * One row of al_options: a letter with one of its picture names.
 */
public class LetterOption {

    private int letterId;
    private String letterUnicode;
    private String letterImage;

    public LetterOption(int letterId, String letterUnicode, String letterImage) {
        this.letterId = letterId;
        this.letterUnicode = letterUnicode;
        this.letterImage = letterImage;
    }

    public int getId() {
        return letterId;
    }

    public String getLetter() {
        return letterUnicode;
    }

    public String getImageName() {
        return letterImage;
    }
}
