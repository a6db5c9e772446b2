/*
 * Parses a JSON string, returning whether parsing succeeded.
 */
package com.mobile.base.http;

public interface IParseFormJSON {
    boolean parseFromJSON(String jsonStr);
}
