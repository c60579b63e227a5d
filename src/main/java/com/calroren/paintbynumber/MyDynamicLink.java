package com.calroren.paintbynumber;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

public class MyDynamicLink {

	/**
	 * Builds a short link to linkParam that opens this app, at minimum version 100079. Once the
	 * link service answers, the link is offered through the system share chooser; nothing is sent
	 * when it fails.
	 */
	public static void sendLink(final Activity activity, final String linkParam) {

		FirebaseDynamicLinks.getInstance().createDynamicLink()
				.setLink(Uri.parse(linkParam))
				.setDomainUriPrefix("https://links.example")
				.setAndroidParameters(
						new DynamicLink.AndroidParameters.Builder("com.calroren.paintbynumber")
								.setMinimumVersion(100079)
								.build())
				.buildShortDynamicLink()
				.addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
					@Override
					public void onComplete(Task<ShortDynamicLink> task) {
						// A failed link request has no link to send.
						if (!task.isSuccessful()) {
							return;
						}
						Uri shortLink = task.getResult().getShortLink();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						// The message is the pre text, the short link, a blank line, then the post
						// text.
						String message = activity.getString(R.string.d_link_message_pre) + '\n' +
								shortLink + '\n' + '\n' +
								activity.getString(R.string.d_link_message_post);
						intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.d_link_message_subj));
						intent.putExtra(Intent.EXTRA_TEXT, message);
						intent.setType("text/html");
						activity.startActivity(intent);


					}
				});

	}

}
