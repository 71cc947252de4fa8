/*
 * Callbacks for an upload; onError only ever receives "error".
 */
package ro.talnotix.net;

public interface ImageUploadListener
{
    void onPreExecute();

    void onPostExecute(String result);

    void onInvalidRequest();

    void onError(String result);

}
