package util;

/**
 * Told when a data update ends; 100 means every division.
 */
public interface DivisionListener {
    void onDivisionChanged(int division);
}
