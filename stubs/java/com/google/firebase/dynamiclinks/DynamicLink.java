// Stand-in for Firebase Dynamic Links (not served here; no link server): the long link is built
// from the parameters and shortened locally to prefix/base-36 of its hash, in a real Task.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    public static final class Builder {
        private Uri link;
        private String prefix;
        private AndroidParameters android;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters android) {
            this.android = android;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            String longLink = prefix + "/?link=" + Uri.encode(link.toString())
                    + "&apn=" + android.packageName + "&amv=" + android.minimumVersion;
            Uri shortLink = Uri.parse(prefix + "/" + Integer.toUnsignedString(longLink.hashCode(), 36));
            // Tasks.forResult gives a task that is already complete and successful, so success
            // listeners run without waiting, whereas the real service completes only after a
            // network request.
            return Tasks.forResult(() -> shortLink);
        }
    }

    public static final class AndroidParameters {
        String packageName;
        int minimumVersion;

        public static final class Builder {
            private final AndroidParameters params = new AndroidParameters();

            public Builder(String packageName) {
                params.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                params.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return params;
            }
        }
    }
}
