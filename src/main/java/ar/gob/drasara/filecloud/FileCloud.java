/*
 * Client for a file service reached over the Vert.x event bus at the address "filecloud". Each
 * request sends a JsonObject with the path and the secret, names the operation in the "action"
 * header, and turns the reply into a Future. An error comes back as a JsonObject with an "error"
 * key; a read reply that is not a JsonObject is taken as the file content. Change notices arrive
 * on an address built from the secret and are passed to callbacks registered with watch.
 */
package ar.gob.drasara.filecloud;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class FileCloud {
  protected static final Logger logger = LoggerFactory.getLogger(FileCloud.class);
  public static int MAX_WAIT_DEFAULT=60000;
  private String secret;
  private Vertx vertx;
  private Listen listen;
  /**
   * Maps an exact path string to its one callback; watching the same path again replaces the
   * earlier handler.
   */
  private Map<String,OnChange> pathListen = new HashMap<>(); 

  public FileCloud(String secret,Vertx vertx) {
    this.vertx=vertx;
    this.secret=secret;
    // Because the secret is part of the address, this client only hears change notices sent for
    // its own secret, and each message body is the changed path.
    MessageConsumer<String> consumer=vertx.eventBus().consumer("filecloud."+secret+".changed");
    listen=new Listen();
    consumer.handler(listen);

  }
 

  /**
   * Wraps the bytes that read delivers in a Buffer; a failure from read is passed on unchanged.
   */
  public Future<Buffer> readAsBuffer(String path) {
    Promise p = Promise.promise();
    read(path)
      .onFailure(t->p.fail(t))
      .onSuccess(b->p.complete(Buffer.buffer(b)));

    return p.future();
  }
  public Future<byte[]> read(String path) {
    Promise p = Promise.promise();
    vertx.eventBus().request("filecloud", new JsonObject()
      .put("path", path)
      .put("secret", secret), 
      new DeliveryOptions().addHeader("action", "read"),
       r -> {
        if (r.succeeded()) {
          // a JsonObject reply carries an error, otherwise the body is the file content
          if(r.result().body() instanceof JsonObject)
            p.fail(((JsonObject)r.result().body()).getString("error")); 
          else
            p.complete(r.result().body());
        } else {
          p.fail(r.cause());
        }

      });
    return p.future();
  }
  public Future<Void> download(String remotePath,String localPath){
     Promise p=Promise.promise();
     
     // The local write starts only after the remote read succeeds, so a failed read leaves no
     // local file.
     this.readAsBuffer(remotePath).onSuccess(buffer->{
        try {
           // The parent directories must exist before writeFile; a bare file name has none.
           Path parent = Paths.get(localPath).getParent();
           // Creating the parent directories first lets download target a folder that does not
           // exist yet.
           if(parent != null) Files.createDirectories(parent);
        } catch(Exception e) { 
          p.fail(e);
          return;
        } 
         vertx.fileSystem().writeFile(localPath, buffer, r->{
           if(r.succeeded()) {
             p.complete();
           }else{
             p.fail(r.cause());
           }
         });
     })
     .onFailure(t->p.fail(t));

    return p.future();
  }
  public Future<Void> write(byte[] buffer,String path) {
    Promise p = Promise.promise();
    vertx.eventBus().request("filecloud", new JsonObject()
      .put("path", path)
      .put("content", buffer)
      .put("secret",secret), 
      new DeliveryOptions().addHeader("action", "write"), r -> {
        // A reply that is not a JsonObject, or one without "error", counts as a successful write.
        if (r.succeeded()) {
            // a JsonObject reply with an "error" key means the file was not stored
            if(r.result().body() instanceof JsonObject && ((JsonObject)r.result().body()).containsKey("error"))
              p.fail(((JsonObject)r.result().body()).getString("error"));
            else
              p.complete();
            return;
        } 
          p.fail(r.cause());
   
      });
    return p.future();
  }
  public Future write(File file, String path){
    try {
      // Only the file name is kept and appended to the remote folder: file "a.txt" with path
      // "docs" or "docs/" both give "docs/a.txt".
      path=(path.endsWith("/")?path:path+"/")+file.getName();
      byte[] buffer = Files.readAllBytes(file.toPath());
      return write(buffer,path);

    } catch (Exception e) {
      return Future.failedFuture(e); 
    }
  }
  
  /**
   * Reading the file blocks, so it runs in executeBlocking; the local absolute path is reused as
   * the remote path, and the blocking result is settled only when the bus reply arrives.
   */
  public Future write(File file) {
    Promise<Void> p = Promise.promise();
    vertx.executeBlocking(h -> {
        try {
          String path = file.getAbsolutePath();
          byte[] buffer = Files.readAllBytes(file.toPath());
          vertx.eventBus().request("filecloud", 
            new JsonObject()
              .put("path", path)
              .put("content", buffer)
              .put("secret", secret), 
            new DeliveryOptions().addHeader("action", "write"), r -> {
              if (r.succeeded()) {
                  if(r.result().body() instanceof JsonObject && ((JsonObject)r.result().body()).containsKey("error")) {
                    h.handle(Future.failedFuture(((JsonObject)r.result().body()).getString("error")));
                  }else{
                    h.handle(Future.succeededFuture());
                  }
              } else {
                h.handle(Future.failedFuture(r.cause()));
              }
            });
        } catch (Exception e) {
          // A file that cannot be read fails the future before any request is sent.
          h.handle(Future.failedFuture(e));
        }
    }).onSuccess(r->p.complete())
       .onFailure(t->p.fail(t));
    return p.future();
  }

  public Future<Boolean> exist(Path path){
    return this.exist(path.toString());
  }

  public Future<Boolean> exist(String path) {

    Promise<Boolean> p = Promise.promise();
    vertx.eventBus().request("filecloud", new JsonObject()
      .put("path",path)
      .put("secret", secret), new DeliveryOptions().addHeader("action", "exist"), r -> {
        if (r.succeeded()) {
            // This reply is expected to be a JsonObject holding either "error" or a boolean
            // "exist".
            if(((JsonObject)r.result().body()).containsKey("error")) {
              p.fail(((JsonObject)r.result().body()).getString("error"));
            }else{
              p.complete(((JsonObject)r.result().body()).getBoolean("exist"));
            }
        } else {
          p.fail(r.cause());
        }
        
      });
    return p.future();
  }
  /**
   * Uses the absolute path, the same key that write(File) stores under.
   */
  public Future<Boolean> exist(File file){
    return this.exist(file.getAbsolutePath());
  }
  
  public interface OnChange{
    public void changed(String path);
  }
  public class Listen implements Handler<Message<String>>{
    
    @Override
    public void handle(Message<String> message) {
      // Only exact path matches are dispatched; notices for paths nobody watches are dropped.
      if(pathListen.containsKey(message.body())) {
        pathListen.get(message.body()).changed(message.body());
      }
      
    } 
  }
  /**
   * At most one handler is kept per path.
   */
  public void watch(String path, OnChange handler){
    pathListen.put(path,handler);
  }
  public boolean isWatch(String path){
    return pathListen.containsKey(path);
  }
  
 
}
