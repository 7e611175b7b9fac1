/*
 * A unit of work that a caller starts with execute().
 */
package com.torvonix.softcontroller.action;

public interface Action
{
	void execute();
}
