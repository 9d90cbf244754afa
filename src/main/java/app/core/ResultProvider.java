/*
 * Combines the Source contract with one accessor that returns a Result.
 */
package app.core;

import result.Result;

import source.Source;

public interface ResultProvider extends Source {
    Result getResult();
}
