// Stand-in for the controller's licence service: it knows no licence and accepts no key, so every
// product has a licensed quantity of 0. The installation id is created once and kept in the data
// directory (file install-id).
package com.hp.sdn.host;

import com.hp.sdn.adm.license.LicenseService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

final class LicenseStandIn implements LicenseService {

    private final String installId;

    LicenseStandIn(File dataDir) {
        File file = new File(dataDir, "install-id");
        try {
            if (!file.exists()) {
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            installId = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getInstallId() {
        return installId;
    }

    @Override
    public int getLicensedQuantity(String product) {
        return 0;
    }
}
