package fenrelia.locker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecoveryPinTest {

    @Test
    public void newPinFollowsFromTheRecoveryCode() {
        RecoveryPin recoveryPin = new RecoveryPin();
        int code = Integer.parseInt(recoveryPin.getRecoveryPin());
        assertEquals(4, recoveryPin.getRecoveryPin().length());
        // The new PIN is ((code * 91) XOR 1989) mod 10000, zero-padded: code 12 gives 1092 XOR
        // 1989 = 897, so "0897".
        assertEquals(String.format("%04d", ((code * 13 * 7) ^ 1989) % 10000), recoveryPin.getNewPin());
    }
}
