// Stand-in for the maker's net layer: told on the main thread how a call ended.
package org.net;

public interface Callback<T> {

    void onFail(Exception e);

    void onFinished(Result<T> result);
}
