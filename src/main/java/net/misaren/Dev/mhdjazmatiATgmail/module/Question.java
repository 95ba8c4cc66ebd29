package net.misaren.Dev.mhdjazmatiATgmail.module;

/**
 * The question in hand, as a single shared instance. The question and answer screens only make
 * sure it exists; the question data itself travels between them as JSON text.
 */
public class Question {

    private static Question instance;

    private Question() {
    }

    public static Question getInstance() {
        if (instance == null) {
            instance = new Question();
        }
        return instance;
    }
}
