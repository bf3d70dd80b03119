// Stand-in for Folia's RegionizedServer: only its presence marks a Folia server.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {
    }
}
