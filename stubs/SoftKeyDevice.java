/*
 * STAND-IN for the phone's soft keys, part of the emulator that stands in for the phone. A phone
 * keeps a full-screen canvas's commands on its soft keys; MicroEmulator 2.0.4 hands them to such a
 * canvas as raw key codes instead. This device fires the soft key's command on every screen, as the
 * phone does, and leaves every other key to the emulator.
 *
 * Run: the README's start command passes it to the emulator as --device SoftKeyDevice.
 */
import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

public class SoftKeyDevice extends J2SEDevice {

    private final InputMethod inputMethod = new J2SEInputMethod() {
        public void buttonPressed(J2SEButton button, char keyChar) {
            final Command cmd = button instanceof SoftButton ? ((SoftButton) button).getCommand() : null;
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            final DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
            if (cmd == null || da == null) {
                super.buttonPressed(button, keyChar);
                return;
            }
            // Fired on the display's event thread after the events before it, as a phone does, so the
            // emulator's command menu reads its selection before the screen it returns to rebuilds it.
            da.getDisplay().callSerially(new Runnable() {
                public void run() {
                    if (cmd.equals(CommandManager.CMD_MENU)) {
                        CommandManager.getInstance().commandAction(cmd);
                    } else {
                        da.commandAction(cmd, da.getCurrent());
                    }
                }
            });
        }
    };

    public InputMethod getInputMethod() {
        return inputMethod;
    }
}
