/*
 * Holds one logged answer as a fixed value: the constructor sets every field, and the class has
 * only getters after that.
 */
package com.calnedex.model;

/**
 * One answered question of a test run, as logged in al_questions_log.
 */
public class AnswerRecord {

    /**
     * The run this answer belongs to. GameTest reads a whole run's records back by this id.
     */
    private int gameId;
    private int questionNum;
    private int letterId;
    private String letterUnicode;
    /**
     * GameTest expects the result screen to colour each letter by this flag, in one colour for
     * right and another for wrong.
     */
    private boolean isRight;

    public AnswerRecord(int gameId, int questionNum, int letterId, String letterUnicode, boolean isRight) {
        this.gameId = gameId;
        this.questionNum = questionNum;
        this.letterId = letterId;
        this.letterUnicode = letterUnicode;
        this.isRight = isRight;
    }

    public int getGameId() {
        return gameId;
    }

    public int getQuestionNum() {
        return questionNum;
    }

    public int getLetterId() {
        return letterId;
    }

    public String getLetterUnicode() {
        return letterUnicode;
    }

    public boolean isRight() {
        return isRight;
    }
}
