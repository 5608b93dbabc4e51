// Stand-in for the maker's net layer: what a call gave.
package org.net;

public class Result<T> {
    public T data;

    public Result(T data) {
        this.data = data;
    }
}
