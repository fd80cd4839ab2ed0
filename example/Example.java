/*
 * Starts the file service on this Vert.x instance with its files under target/filecloud, then runs
 * the upload, existence check, read and download as one compose chain. Each step starts only after
 * the previous future succeeds. Any failure skips straight to the failure print, and Vert.x is
 * closed on either outcome so the program can exit.
 */
import ar.gob.drasara.filecloud.FileCloud;
import filecloud.FileCloudService;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.io.File;

// Uploads the local file args[0] into the remote folder args[1] on the filecloud stand-in, then
// checks, reads and downloads it back.
public class Example {
  public static void main(String[] args) {
    Vertx vertx = Vertx.vertx();
    // The service registers its event bus consumer in its constructor, so it must be built before
    // the client sends anything.
    new FileCloudService(vertx, "target/filecloud");
    FileCloud cloud = new FileCloud("example", vertx);
    File file = new File(args[0]);
    String remote = args[1] + "/" + file.getName();
    String local = "target/downloads/" + file.getName();
    // The watch is registered before the write, so the upload's change notice can be printed.
    cloud.watch(remote, path -> System.out.println("changed: " + path));
    Future<Void> upload = cloud.write(file, args[1]);
    upload
      .compose(v -> cloud.exist(remote))
      .compose(exist -> {
        System.out.println("exists: " + exist);
        return cloud.read(remote);
      })
      .compose(content -> {
        System.out.println("read: " + new String(content));
        return cloud.download(remote, local);
      })
      .onSuccess(v -> System.out.println("downloaded to " + local))
      .onFailure(t -> System.out.println("failed: " + t.getMessage()))
      .onComplete(r -> vertx.close());
  }
}
