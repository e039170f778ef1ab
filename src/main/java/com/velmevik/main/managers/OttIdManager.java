/*
 * Checks an OTT id against a list of server URLs, trying them in order until one gives a usable
 * answer, and reports the outcome through the callback. The public entry builds the list from
 * configuration; each attempt logs its URL with the id masked, and an error or short response
 * moves on to the next index. A usable response lists name, expiration and answer code; a success
 * or expiry also stores the responding domain as the current one.
 */
package com.velmevik.main.managers;

import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;

import java.util.List;

public class OttIdManager {
    private static final String LOG_TAG = "OttIdManager";
    IOttIdManagerCallback callback;
    String ottId;
    String ottIdLog;

    public OttIdManager(String ottId, IOttIdManagerCallback callback) {
        this.ottId = ottId;
        this.callback = callback;
        // Masked form used in every log line in place of the raw id.
        ottIdLog = Utils.maskOttIdForLog(ottId);
    }

    public void checkOttId() {
        List<String> urls = Project.getProject().getConfigManager().getUrls("ott_id_domain_current", "https://api.media-host.example/api/android/check_ott?token={ottId}", ottId, "OttId");
        if (urls == null || urls.isEmpty()) {
            L.log(LOG_TAG, "checkOttId(): Error! : urls size = 0 : -> return", "OttId", 4);
            callback.onFail("urls = null");
            return;
        }
        checkOttId(urls, 0);
    }

    /**
     * Exception text can carry the URL with the raw id; this swaps it for the masked form before
     * logging.
     */
    private String maskExMessage(String exMessage) {
        if (!Utils.isEmpty(ottId) && exMessage != null) {
            return exMessage.replace(ottId, ottIdLog);
        }
        return exMessage;
    }

    public void checkOttId(final List<String> urls, final int index) {
        // index == size means every URL has been tried; e.g. with two URLs that both fail, the
        // calls go 0, 1, 2 and the third reports onFail.
        if (urls == null || urls.isEmpty() || index == urls.size()) {
            L.log(LOG_TAG, "checkOttId(): Error! : index = list size = " + index, "OttId", 4);
            callback.onFail("index = list size");
            return;
        }
        final String url = urls.get(index);
        String urlLog = url;
        if (!Utils.isEmpty(ottId)) {
            urlLog = url.replace(ottId, ottIdLog);
        }
        L.log(LOG_TAG, "checkOttId(): Start : index = " + index + " : OTTID = " + ottIdLog + " : url = " + urlLog, "OttId");
        Project.getProject().getAPIManager().checkOttId(url, ottId, (response, ex) -> {
            if (ex != null) {
                L.log(LOG_TAG, "checkOttId(): Error! : ex = " + maskExMessage(ex.getMessage()) + " : " + index + " -> " + (index + 1) + " -> checkOttId()", "OttId", 4);
                checkOttId(urls, index + 1);
            }
            else {
                // Fewer than three elements cannot hold name, expiration and answer, so the next
                // URL is tried.
                if (response == null || response.size() <= 2) {
                    L.log(LOG_TAG, "checkOttId(): Error! : bad answer : " + index + " -> " + (index + 1) + " -> checkOttId()", "OttId", 4);
                    checkOttId(urls, index + 1);
                }
                else {
                    checkOttId(response, url);
                }
            }
        });
    }

    /**
     * Here urls is the server response: element 0 is the name, 1 the expiration and 2 the answer
     * code.
     */
    private void checkOttId(List<String> urls, String url) {
        String name = urls.get(0);
        String expirationDt = urls.get(1);
        String answer = urls.get(2);

        // Answer: 2 - all Ok,  1 - Ott ID expired,  otherwise - Ott ID not exist
        if (answer.contentEquals("2")) {
            rememberDomain(url);
            Utils.putIntPref("ott_id_fail_qty", 0);
            callback.onDone(name, expirationDt);
            return;
        }
        // An expired id still shows the domain answers, so it is remembered too; any other code
        // leaves the current domain unchanged and reports onNotExist.
        if (answer.contentEquals("1")) {
            rememberDomain(url);
            callback.onExpired(name);
            return;
        }
        callback.onNotExist(name);
    }

    private void rememberDomain(String url) {
        String domain = Utils.getDomainFromUrl(url);
        Project.getProject().getDBManager().setSettingsValue("ott_id_domain_current", domain);
    }

    public interface IOttIdManagerCallback {
        void onDone(String name, String expiration);

        void onExpired(String name);

        void onNotExist(String name);

        void onFail(String exception);
    }
}
