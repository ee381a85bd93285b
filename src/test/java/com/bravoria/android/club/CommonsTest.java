package com.bravoria.android.club;

import com.bravoria.android.club.commons.RationalActivity;
import com.bravoria.android.club.commons.UrlPath;
import com.bravoria.android.club.commons.Utils;
import com.bravoria.android.club.http.RationalHttpClient;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

import portal.PortalStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonsTest extends PortalTestBase {

	@Test
	public void utilsRules() {
		assertTrue(Utils.isEmailValid("anna@example.org"));
		// No dot in the domain, so Patterns.EMAIL_ADDRESS rejects it.
		assertFalse(Utils.isEmailValid("anna@example"));
		assertFalse(Utils.isEmailValid(null));

		assertTrue(Utils.isVaildPW("secret12"));
		// Seven characters, one below the minimum length.
		assertFalse(Utils.isVaildPW("secret1"));

		assertTrue(Utils.isEmpty(" "));
		assertFalse(Utils.isEmpty("a"));

		// Quoted file name containing a space: the quotes are dropped and the space is kept.
		assertEquals("invoice 7.pdf", Utils.parseDispositionFilename("attachment; filename=\"invoice 7.pdf\""));
		assertEquals("invoice.pdf", Utils.parseDispositionFilename("attachment; filename=invoice.pdf"));
		// The semicolon ends the captured name, so the size parameter is not included.
		assertEquals("invoice.pdf", Utils.parseDispositionFilename("attachment; filename=invoice.pdf; size=120"));
	}

	@Test
	public void urlPathFollowsSettings() {
		// PortalTestBase does not set the dev URL, so this test supplies its own.
		System.setProperty("club.dev.url", "http://dev.portal.test");

		assertEquals(portal.baseUrl() + "/de_DE/home", UrlPath.LIVE_HOME_URL.buildUrl(Locale.GERMANY));
		assertEquals("http://dev.portal.test/home", UrlPath.DEV_HOME_URL_WITHOUT_LOCAL.buildUrl(Locale.GERMANY));
		assertEquals(portal.baseUrl(), RationalActivity.getDomain());

		// getDomain reads the property again, so the switch to the dev system takes effect without
		// restarting anything.
		System.setProperty("club.dev", "true");
		assertEquals("http://dev.portal.test", RationalActivity.getDomain());
	}

	@Test
	public void rationalHttpClientGetsPortalAnswer() throws Exception {
		portal.addAccount("anna@example.org", "secret12", "de", "AT", PortalStandIn.State.ACTIVE);
		HttpPost post = new HttpPost(UrlPath.LIVE_LOGIN_URL.buildUrl(Locale.GERMANY));
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
			new BasicNameValuePair("username", "anna@example.org"),
			new BasicNameValuePair("password", "secret12"))));

		RationalHttpClient client = new RationalHttpClient(RuntimeEnvironment.getApplication());

		assertEquals("de_AT", EntityUtils.toString(client.execute(post).getEntity()));
		// The client's scheme registry must map https to the standard port 443.
		assertEquals(443, client.getConnectionManager().getSchemeRegistry().getScheme("https").getDefaultPort());
	}
}
