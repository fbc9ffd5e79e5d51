/*
 * Fetches Niagara licenses and certificates for the local host id. It runs bin/nre -hostid under
 * niagara_home, takes the last space-separated word of its output as the id, downloads licenses
 * into security/licenses, then certificates for the returned vendors into security/certificates.
 */
package com.tridium.gradle.plugins.niagara.task;

import com.tridium.gradle.plugins.niagara.util.LicenseDownloader;
import com.tridium.portal.api.PortalApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;

import org.gradle.api.GradleException;

/**
 * Task for getting the Niagara licenses and certificates for the local host id.
 *
 */
public class DownloadLicenseTask extends NiagaraExecTask {
    @Override
    protected void exec() {
        // Fails before any process runs when the portal is unreachable.
        if (!PortalApi.checkConnectivity()) {
            throw new GradleException("Could not connect to portal");
        }

        String niagaraHome = getProject().getExtensions().getExtraProperties().get("niagara_home").toString();
        setExecutable(niagaraHome + "/bin/nre");
        setArgs(Collections.singletonList("-hostid"));
        ByteArrayOutputStream hostIdStream = new ByteArrayOutputStream();
        setStandardOutput(hostIdStream);
        setErrorOutput(new ByteArrayOutputStream());

        super.exec();

        // Line separators become spaces before splitting; output "id abc" plus a separator becomes
        // "id abc ", split drops the trailing empty string, and abc is taken.
        String[] hostIdParts = hostIdStream.toString().replace(System.lineSeparator(), " ").split(" ");
        String hostid = hostIdParts[hostIdParts.length - 1];

        getProject().getLogger().info("Getting licenses for {}", hostid);

        try {
            File licenseDir = getProject().file(niagaraHome + "/security/licenses");
            File certificateDir = getProject().file(niagaraHome + "/security/certificates");

            List<String> vendors = LicenseDownloader.fetchLicenses(licenseDir, hostid);

            // Certificates are requested only for vendors that returned licenses; no licenses only
            // logs a warning.
            if (vendors.isEmpty()) {
                getProject().getLogger().warn("No licenses found for " + hostid);
            } else {
                LicenseDownloader.fetchCertificates(certificateDir, vendors);
            }
        } catch (Exception e) {
            throw new GradleException("Error downloading license", e);
        }
    }
}
