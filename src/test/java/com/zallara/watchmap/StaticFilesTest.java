/*
 * Loads the dashboard's root page from the shared test server, checks its title, and collects
 * every quoted src or href value in it. Each of those files must then load with status 200 and a
 * non-blank body.
 */
package com.zallara.watchmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class StaticFilesTest {

    @Test
    void servesTheDashboardPageAndEveryFileItLinks() throws Exception {
        TestServer t = TestServer.get();
        HttpResponse<String> page = t.request("GET", "/", null, null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<title>SNKAWatchMap</title>"));

        List<String> linked = new ArrayList<>();
        // The pattern captures the text between the quotes of each src="..." or href="..."
        // attribute.
        Matcher m = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(page.body());
        while (m.find()) linked.add(m.group(1));
        // Exact list in order, so adding, removing or reordering a linked file makes this fail.
        assertEquals(List.of("style.css", "app.js"), linked);
        for (String file : linked) {
            HttpResponse<String> response = t.request("GET", "/" + file, null, null);
            assertEquals(200, response.statusCode(), file);
            assertFalse(response.body().isBlank(), file);
        }
    }
}
