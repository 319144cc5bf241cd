package edu.pm;

/**
 * Исключение библиотеки: ошибка в описании модели или в ходе её вычисления.
 */
public class PmException extends Exception {

    public PmException(String message) {
        super(message);
    }

    public PmException(String message, Throwable cause) {
        super(message, cause);
    }

}
