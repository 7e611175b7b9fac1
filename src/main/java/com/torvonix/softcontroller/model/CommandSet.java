/*
 * Describes an action's commands: an ordered start list and end list, both created empty so
 * callers can append at once, plus a name and a description. Command holds a keyword name and
 * value text, and CommandType maps a keyword to its enum constant.
 */
package com.torvonix.softcontroller.model;

import java.util.ArrayList;
import java.util.List;

public final class CommandSet {
    public String description;
    public List<Command> endCommands;
    public String name;
    public List<Command> startCommands;

    public CommandSet() {
        this.startCommands = new ArrayList<Command>();
        this.endCommands = new ArrayList<Command>();
    }
    
    public final void addStartCommand(Command command) {
        this.startCommands.add(command);
    }
    
    public final void addEndCommand(Command command) {
        this.endCommands.add(command);
    }
    
    public static final class Command {
        public String name;
        public boolean optional;
        public String value;
        
        public enum CommandType {
			DELAY("delay"),
			CODE("code"),
			CHAR_CODE("char_code"),
			METHOD("method"),
			CLEAR_TEXT("clear"),
			MEDIA_NEXT("next"),
			MEDIA_PREVIOUS("previous"),
			MEDIA_PLAYPAUSE("playpause"),
			MEDIA_STOP("stop"),
			APP_PACKAGE("app_package");

			public String keyword;

			private CommandType(String keyword) {
				this.keyword = keyword;
			}

			/**
			 * Does a linear, case-sensitive match on the exact keyword; for example "char_code"
			 * gives CHAR_CODE, while "Delay" or null gives null.
			 */
			public static CommandType fromKeyword(String keyword) {
				for (CommandType action : CommandType.values()) {
					if (action.keyword.equals(keyword))
						return action;
				}
				return null;
			}
		}
    }
}
