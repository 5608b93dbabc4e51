// Stand-in for the maker's net layer: a response turns okhttp's answer into a Result.
package ms.response;

import okhttp3.Response;

import org.net.Result;

public abstract class BaseResponse<T> {

    public abstract Result<T> parser(Response response);
}
