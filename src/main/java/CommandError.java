/*
 * Thrown by Command.exec when the command ended with an error or was canceled.
 */
public class CommandError extends Exception {
}
