package org.garberix;

/**
 *A specific reference exception.
 */
public class DSMLRefException extends Exception{
    /**
     * The message goes to Exception unchanged and is what getMessage() returns.
     */
    public DSMLRefException(String message){
        super(message);
    }
}
