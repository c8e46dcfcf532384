package fenrelia.locker;

import java.security.SecureRandom;

public class RecoveryPin {

    private int recoveryPin;
    private String newPin;

    public RecoveryPin() {
        //Generate a new random pin
        recoveryPin = new SecureRandom().nextInt(10000);
        //Calculate the corresponding new Pin
        newPin = calcNewPin();
    }

    /**
     * Calculate the NewPin from the recovery pin
     *
     * NewPin = ((recoveryPin * 13 * 7) xor 1989) mod 10000;
     */
    private String calcNewPin() {
        int newPin;
        newPin = recoveryPin;

        // The product is at most 9999 * 91 = 909909, which fits an int and stays positive. For
        // example, recovery pin 1 gives 91 ^ 1989 = 1950.
        newPin = newPin * 13;
        newPin *= 7;
        newPin ^= 1989;
        newPin = newPin % 10000; //Reduce it if necessary
        return String.format("%04d", newPin);
    }

    public String getRecoveryPin() {
        return String.format("%04d", recoveryPin);
    }

    public String getNewPin() {
        return newPin;
    }
}
