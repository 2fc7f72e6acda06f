/*
 * Callback interface that hands a string key-value map to its implementer.
 */
package kr.ac.velverio.mms.extend;

import java.util.HashMap;

public interface CallbackEvent {
    void callbackMethod(HashMap<String,String> mData);
}
