// Stand-in for the maker's net layer: a request is an okhttp body that knows where it goes.
package ms.request;

import okhttp3.RequestBody;

public abstract class BaseRequest extends RequestBody {

    public abstract String getModuleName();

    public abstract String getServerUrl();
}
