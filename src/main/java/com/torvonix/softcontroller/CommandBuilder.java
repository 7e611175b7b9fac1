/*
 * Builds Settings2 entries for favorite shortcuts as CommandSet step lists. A CHAR_CODE favorite
 * becomes a sequence that sends a start code and then types the value one character at a time,
 * with delays around it. Any other favorite becomes a 500 delay followed by one code step carrying
 * the value.
 */
package com.torvonix.softcontroller;

import com.torvonix.softcontroller.model.SourceType;
import com.torvonix.softcontroller.model.Settings2;
import com.torvonix.softcontroller.model.CommandSet;

public final class CommandBuilder {


    private static CommandBuilder instance;

    private CommandBuilder() {

    }

    /**
     * The builder methods are static, so this instance holds no state.
     */
    public static CommandBuilder getInstance() {
        if (instance == null) {
            instance = new CommandBuilder();
        }
        return instance;
    }

    /**
     * commandName must not be null, since equals is called on it; the tag records the favorite
     * kind and the raw value.
     */
    public static Settings2 buildFavoriteCommand(String commandName, String commandValue) {
        Settings2 s = new Settings2();
        s.locked = false;

        CommandSet commandSet;
        if (commandName.equals(CommandSet.Command.CommandType.CHAR_CODE.keyword)) {
            // If building fails, for example on a null value, commandSet is null and is stored as
            // null.
            commandSet = buildCharSequence(commandValue);
            s.commandSet = commandSet;
            s.tag = "FAVORITE|CHANNEL|click|" + commandValue;
        } else {
            commandSet = new CommandSet();
            commandSet.name = SourceType.VANILLA.value;
            CommandSet.Command c1 = createStep("500", false, true, false);
            commandSet.addStartCommand(c1);
            CommandSet.Command c = new CommandSet.Command();
            c.name = CommandSet.Command.CommandType.CODE.keyword;
            c.value = commandValue;
            commandSet.addEndCommand(c);
            s.commandSet = commandSet;
            s.tag = "FAVORITE|APP_GAME|click|" + commandValue;
        }
        return s;
    }

    /**
     * For value "12" the start steps are delay 500, code 170 and delay 1000, and the end steps are
     * char_code "1", char_code "2" and delay 2500.
     */
    private static CommandSet buildCharSequence(String commandValue) {
        try {
            CommandSet commandSet = new CommandSet();
            commandSet.name = "vanilla";
            CommandSet.Command c1 = createStep("500", false, true, false);
            commandSet.addStartCommand(c1);
            CommandSet.Command c2 = createStep("170", true, true, false);
            commandSet.addStartCommand(c2);
            CommandSet.Command c3 = createStep("1000", false, true, false);
            commandSet.addStartCommand(c3);

            for (int i = 0; i < commandValue.length(); i++) {
                CommandSet.Command cX = createStep(commandValue.charAt(i) + "", false, false, true);
                commandSet.addEndCommand(cX);
            }

            CommandSet.Command cE = createStep("2500", false, false, false);
            commandSet.addEndCommand(cE);
            return commandSet;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Start steps become "code" or "delay" by isCode, other steps become "char_code" or "delay" by
     * isChar; the flag for the other group is ignored.
     */
    private static CommandSet.Command createStep(String Value, boolean isCode, boolean isStart, boolean isChar) {
        CommandSet.Command c = new CommandSet.Command();
        if (isStart) {
            if (isCode) {
                c.name = "code";
                c.value = Value;
            } else {
                c.name = "delay";
                c.value = Value;
            }
        } else {
            if (isChar) {
                c.name = "char_code";
                c.value = Value;
            } else {
                c.name = "delay";
                c.value = Value;
            }
        }

        return c;
    }
}
