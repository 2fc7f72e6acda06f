/*
 * Stand-in for Google Play services' token source, where that host is absent (the tests and the
 * start under Robolectric). firebase-messaging's getToken() first asks the optional component
 * FirebaseInstanceIdInternal; this registrar, named in the manifest's ComponentDiscoveryService
 * meta-data, provides one that issues this install's token with no network. On a device the class
 * is not there and Firebase passes over it.
 */
package stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class TokenRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .factory(container -> new InstallToken()).build());
    }

    static class InstallToken implements FirebaseInstanceIdInternal {
        private final String id = UUID.randomUUID().toString();

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getToken() {
            return "stub-token-" + id;
        }

        @Override
        public Task<String> getTokenTask() {
            return Tasks.forResult(getToken());
        }

        @Override
        public void deleteToken(String senderId, String scope) {
        }

        @Override
        public void addNewTokenListener(NewTokenListener listener) {
        }
    }
}
