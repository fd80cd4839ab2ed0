// Stand-in for the filecloud service, which in use runs elsewhere on the event bus. It keeps each
// secret's files in a folder of its own under root and answers "read", "write" and "exist".
package filecloud;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.file.FileSystem;
import io.vertx.core.json.JsonObject;

import java.nio.file.Paths;

public class FileCloudService {

  public FileCloudService(Vertx vertx, String root) {
    FileSystem fs = vertx.fileSystem();
    vertx.eventBus().<JsonObject>consumer("filecloud", m -> {
      String secret = m.body().getString("secret");
      String path = m.body().getString("path");
      // An absolute remote path lands under the secret's folder too.
      String file = Paths.get(root, secret, path).toString();
      switch (m.headers().get("action")) {
        case "read":
          fs.readFile(file, r -> m.reply(r.succeeded() ? r.result().getBytes() : error(r.cause())));
          break;
        case "write":
          fs.mkdirs(Paths.get(file).getParent().toString())
            .compose(v -> fs.writeFile(file, Buffer.buffer(m.body().getBinary("content"))))
            .onFailure(t -> m.reply(error(t)))
            .onSuccess(v -> {
              m.reply(new JsonObject());
              vertx.eventBus().publish("filecloud." + secret + ".changed", path);
            });
          break;
        case "exist":
          fs.exists(file, r -> m.reply(r.succeeded() ? new JsonObject().put("exist", r.result()) : error(r.cause())));
          break;
      }
    });
  }

  private static JsonObject error(Throwable t) {
    return new JsonObject().put("error", t.getMessage());
  }
}
