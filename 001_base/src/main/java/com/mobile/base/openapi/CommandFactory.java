/*
 * Abstract source that maps a request to the command handling it.
 */
package com.mobile.base.openapi;

public abstract class CommandFactory {
    public abstract BaseCommand getCommand(IBaseRequest iBaseRequest);
}
