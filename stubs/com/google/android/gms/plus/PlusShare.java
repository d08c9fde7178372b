// Stand-in for Google Play services (not to be had here): the Google+ share box, opened by the intent the builder makes.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.GoogleServicesActivity;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public class PlusShare {
    public static Person createPerson(String id, String displayName) {
        return new Person(id, displayName, null, Person.Gender.OTHER, null, null);
    }

    public static class Builder {
        private final Intent mIntent;
        private String mText = "";

        public Builder(Activity activity) {
            mIntent = new Intent(activity, GoogleServicesActivity.class)
                    .putExtra(GoogleServicesActivity.EXTRA_MODE, GoogleServicesActivity.MODE_SHARE);
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            mText = String.valueOf(text);
            return this;
        }

        /**
         * The user argument is ignored; only the recipients' ids are kept.
         */
        public Builder setRecipients(Person user, List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Person person : recipients) ids.add(person.getId());
            mIntent.putStringArrayListExtra("recipients", ids);
            return this;
        }

        public Builder addStream(Uri uri) {
            mIntent.putExtra(Intent.EXTRA_STREAM, uri);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra("contentUrl", String.valueOf(uri));
            return this;
        }

        /**
         * The deepLinkId argument is ignored here.
         */
        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            mIntent.putExtra("callToAction", label + " " + uri);
            return this;
        }

        public Intent getIntent() {
            ArrayList<String> to = mIntent.getStringArrayListExtra("recipients");
            return mIntent.putExtra(GoogleServicesActivity.EXTRA_TEXT,
                    "share \"" + mText + "\"" + (to != null ? " with " + to : ""));
        }
    }
}
