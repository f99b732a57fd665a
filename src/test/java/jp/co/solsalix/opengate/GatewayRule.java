package jp.co.solsalix.opengate;

import java.nio.file.Paths;

import org.junit.rules.ExternalResource;
import stub.gateway.GatewayServer;

/** The gateway server stand-in on a free port of 127.0.0.1, started before each test and stopped after it. */
public class GatewayRule extends ExternalResource {

  public GatewayServer server;

  @Override
  protected void before() throws Throwable {
    server = GatewayServer.start(0, Paths.get("stubs/gateway-server"));
  }

  @Override
  protected void after() {
    server.stop();
  }
}
