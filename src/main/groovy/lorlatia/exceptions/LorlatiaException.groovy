/*
 * The plug-in's own unchecked error, thrown with a message that says what was wrong.
 */
package lorlatia.exceptions

class LorlatiaException extends RuntimeException {

    LorlatiaException(String message) {
        super(message)
    }

}
