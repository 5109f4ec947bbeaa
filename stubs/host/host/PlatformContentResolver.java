/*
 * Android's rule for content change notifications on the host: as the platform's content service
 * does, a change to a URI also reaches the observers registered at the URIs below it (a change
 * to .../MyApps reaches a loader watching .../MyApps/<package>). Robolectric's resolver leaves
 * those out; this adds them.
 */
package host;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(ContentResolver.class)
public class PlatformContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer) {
        super.notifyChange(uri, observer);
        List<Object> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
        for (Object entry : entries) {
            Uri watched = ReflectionHelpers.getField(entry, "uri");
            if (uri.getScheme().equals(watched.getScheme()) && uri.getAuthority().equals(watched.getAuthority())
                    && watched.getPath() != null && watched.getPath().startsWith(uri.getPath() + "/")) {
                ContentObserver below = ReflectionHelpers.getField(entry, "observer");
                below.dispatchChange(false, uri);
            }
        }
    }
}
