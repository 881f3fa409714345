/*
 * Checks UrlConverter.convert against a fixed API host with a trailing slash. Leading-slash and
 * bare relative paths are joined without a doubled slash, absolute URLs pass unchanged, and
 * scheme-relative URLs get https. identity and NullSafeUtils.orEmpty, which maps null to an empty
 * string, are also covered.
 */
package com.nortanex.androidutils.util;

import static org.junit.Assert.assertEquals;

import com.nortanex.httpclient.utils.NullSafeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.App;
import tunnel.net.AppApiConfig;

@RunWith(RobolectricTestRunner.class)
public class UrlConverterTest {

    @Test
    public void convertResolvesRelativePathsAgainstTheApiBase() {
        App.awaitStartup();
        AppApiConfig.setApiHost("https://api.example.test/");
        assertEquals("https://api.example.test/a/b.png", UrlConverter.convert("/a/b.png"));
        assertEquals("https://api.example.test/a.png", UrlConverter.convert("a.png"));
        assertEquals("https://cdn.example.test/a.png", UrlConverter.convert("https://cdn.example.test/a.png"));
        assertEquals("https://cdn.example.test/a.png", UrlConverter.convert("//cdn.example.test/a.png"));
        assertEquals("a.png", UrlConverter.identity("a.png"));
        assertEquals("", NullSafeUtils.orEmpty(null));
        assertEquals("x", NullSafeUtils.orEmpty("x"));
    }
}
