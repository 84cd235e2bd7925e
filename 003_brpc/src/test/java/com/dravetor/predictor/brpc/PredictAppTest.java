package com.dravetor.predictor.brpc;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

public class PredictAppTest {

  @Test
  public void versionPrintsTheVersionAndExits() throws Exception {
    for (String flag : new String[] {"-v", "--version"}) {
      Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
              "-cp", System.getProperty("java.class.path"), PredictApp.class.getName(), flag)
              .redirectErrorStream(true).start();
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

      assertEquals(0, process.waitFor());
      assertEquals("1.0.0", out.trim());
    }
  }
}
