/*
 * Tests FileCloud against a FileCloudService rooted in a fresh temporary folder, with a new Vert.x
 * instance for each test that is closed afterwards. Every test blocks on the client's futures
 * through await. A failed reply therefore surfaces as an ExecutionException, and a hung one
 * surfaces after five seconds. The tests cover writing bytes and local files, reading, existence
 * checks, downloads and change notifications.
 */
package ar.gob.drasara.filecloud;

import filecloud.FileCloudService;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class FileCloudTest {
  @TempDir
  Path dir;
  Vertx vertx;
  FileCloud cloud;

  @BeforeEach
  void start() {
    vertx = Vertx.vertx();
    // The service must exist before the client is used. Its root sits inside the temp folder, so
    // stored files are removed with it.
    new FileCloudService(vertx, dir.resolve("cloud").toString());
    cloud = new FileCloud("s1", vertx);
  }

  @AfterEach
  void stop() throws Exception {
    await(vertx.close());
  }

  /**
   * Blocks the test thread for at most five seconds. A failed future throws ExecutionException
   * wrapping its cause, and a late one throws TimeoutException.
   */
  static <T> T await(Future<T> future) throws Exception {
    return future.toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
  }

  File local(String name, String content) throws Exception {
    // Writing the same name again overwrites the file, which uploadsIntoFolderWithOrWithoutSlash
    // relies on to send "one" and then "two" as a.txt.
    return Files.writeString(dir.resolve(name), content).toFile();
  }

  @Test
  void readsWhatWasWrittenAndFailsOnMissingPath() throws Exception {
    await(cloud.write("hello".getBytes(), "docs/a.txt"));
    assertArrayEquals("hello".getBytes(), await(cloud.read("docs/a.txt")));
    assertEquals("hello", await(cloud.readAsBuffer("docs/a.txt")).toString());
    ExecutionException e = assertThrows(ExecutionException.class, () -> await(cloud.read("docs/missing.txt")));
    // The failure's message is expected to name the missing file.
    assertTrue(e.getCause().getMessage().contains("missing.txt"));
    // docs/a.txt is a file, so the service can't make it a folder and answers with an error
    assertThrows(ExecutionException.class, () -> await(cloud.write("x".getBytes(), "docs/a.txt/b.txt")));
  }

  @Test
  void uploadsIntoFolderWithOrWithoutSlash() throws Exception {
    await(cloud.write(local("a.txt", "one"), "docs"));
    assertEquals("one", await(cloud.readAsBuffer("docs/a.txt")).toString());
    // The trailing slash must still land at docs/a.txt, so "two" replaces "one".
    await(cloud.write(local("a.txt", "two"), "docs/"));
    assertEquals("two", await(cloud.readAsBuffer("docs/a.txt")).toString());
  }

  @Test
  void uploadsUnderAbsolutePath() throws Exception {
    File file = local("a.txt", "one");
    // With no folder given, the file is stored under its own absolute path, which both exist
    // overloads must then find.
    await(cloud.write(file));
    assertTrue(await(cloud.exist(file)));
    assertTrue(await(cloud.exist(file.toPath())));
  }

  @Test
  void existsOnlyOnceWritten() throws Exception {
    await(cloud.write("hello".getBytes(), "docs/a.txt"));
    assertTrue(await(cloud.exist("docs/a.txt")));
    assertFalse(await(cloud.exist("docs/b.txt")));
  }

  @Test
  void downloadsToNestedPathOrBareName() throws Exception {
    await(cloud.write("hello".getBytes(), "docs/a.txt"));
    Path nested = dir.resolve("x/y/a.txt");
    await(cloud.download("docs/a.txt", nested.toString()));
    assertEquals("hello", Files.readString(nested));
    // A bare name resolves against the working directory. The finally block deletes it even if the
    // assertion fails.
    Path bare = Path.of("filecloud-download-test.txt");
    try {
      await(cloud.download("docs/a.txt", bare.toString()));
      assertEquals("hello", Files.readString(bare));
    } finally {
      Files.deleteIfExists(bare);
    }
  }

  @Test
  void watchHearsOnlyItsPathAndSecret() throws Exception {
    List<String> heard = new CopyOnWriteArrayList<>();
    // Completes on the first callback. The list tolerates being filled from a Vert.x thread while
    // the test thread reads it.
    CompletableFuture<Void> notified = new CompletableFuture<>();
    cloud.watch("docs/a.txt", path -> {
      heard.add(path);
      notified.complete(null);
    });
    assertTrue(cloud.isWatch("docs/a.txt"));
    // The two writes below, one from a second client built with "s2" to the same path and one to
    // another path, must add nothing to heard.
    await(new FileCloud("s2", vertx).write("other".getBytes(), "docs/a.txt"));
    await(cloud.write("b".getBytes(), "docs/b.txt"));
    await(cloud.write("a".getBytes(), "docs/a.txt"));
    notified.get(5, TimeUnit.SECONDS);
    assertEquals(List.of("docs/a.txt"), heard);
  }
}
