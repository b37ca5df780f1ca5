/*
 * Tests credential resolution for each AmazonSecurity case, and Glue calls against a local HTTP
 * server. The companion object starts that server and sets the AWS system properties once. Each
 * test instance then points the endpoint at it, and run executes every scoped effect
 * synchronously, rethrowing failures. The timeout test redirects the endpoint to a socket that
 * never answers.
 */
package io.alrelin.glue

import AmazonSecurity._
import java.net.{InetAddress, ServerSocket}
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.regions.Region.US_EAST_1
import software.amazon.awssdk.services.glue.model.GetDatabasesRequest
import zio.{durationInt, Duration, RIO, Runtime, Scope, Unsafe, ZIO}

object GlueClientTest {
  /**
   * Port 0 asks the OS for a free port; the server lists two databases, and the properties below
   * make FromContext(None) resolve to id:secret.
   */
  val standIn = "http://127.0.0.1:" + AwsStandIn.start(0, Seq("sales", "hr")).getAddress.getPort
  System.setProperty("aws.region", "us-east-1")
  System.setProperty("aws.accessKeyId", "id")
  System.setProperty("aws.secretAccessKey", "secret")
}

class GlueClientTest {
  // This is set again per instance because JUnit creates one instance per test and timeout
  // overwrites the property.
  System.setProperty("aws.endpointUrl", GlueClientTest.standIn)

  /**
   * getOrThrow turns an effect failure into a thrown exception that assertThrows and the runner
   * can see, and ZIO.scoped closes whatever the effect opened in its Scope.
   */
  def run[A](effect: RIO[Scope, A]) = Unsafe.unsafe(implicit u => Runtime.default.unsafe.run(ZIO.scoped(effect)).getOrThrow())

  def credentials(security: AmazonSecurity) = run(CredentialsProvider.create(security).map(_.resolveCredentials))

  /**
   * Joins the access key and secret with a colon, so Credentials("k", "s") gives "k:s".
   */
  def keys(security: AmazonSecurity) = { val c = credentials(security); c.accessKeyId + ":" + c.secretAccessKey }

  def databases(timeout: Option[Duration]) = GlueClient.createAsync(Credentials("k", "s"), US_EAST_1, timeout)
    .flatMap(client => ZIO.fromCompletableFuture(client.getDatabases(GetDatabasesRequest.builder.build)))

  @Test def credentialSources() = {
    assertEquals("k:s", keys(Credentials("k", "s")))
    assertEquals("id:secret", keys(FromContext(None)))
    val file = Files.writeString(Files.createTempFile("aws", ""), "[p]\naws_access_key_id=pk\naws_secret_access_key=ps")
    // Profile [p] exists only in this temp file, so FromContext(Some("p")) reads pk/ps from it;
    // the property stays set for later tests in the same JVM.
    System.setProperty("aws.sharedCredentialsFile", file.toString)
    assertEquals("pk:ps", keys(FromContext(Some("p"))))
  }

  @Test def iamAnywhere() = assertEquals("IAM anywhere authentication is not supported yet",
    assertThrows(classOf[RuntimeException], () => keys(IAMAnywhere())).getMessage)

  @Test def role() =
    // The server builds the token as RoleArn/RoleSessionName/uuid, so this prefix checks that the
    // role ARN was passed through and that the session name is, or begins with, alrelin.
    assertTrue(credentials(FromRole("arn:aws:iam::1:role/r")).asInstanceOf[AwsSessionCredentials].sessionToken.startsWith("arn:aws:iam::1:role/r/alrelin/"))

  @Test def glue() = assertEquals(java.util.List.of("sales", "hr"), run(databases(None)).databaseList.stream.map(_.name).toList)

  @Test def timeout() = {
    // Backlog 1 lets the client connect, but nothing ever reads or replies, so only the 200 ms
    // client timeout can end the call.
    val silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + silent.getLocalPort)
    // An outer timeout would give Right(None), not Left, so isLeft holds only when the request
    // itself failed; the 10 seconds just stop a hang.
    assertTrue(run(databases(Some(200.millis)).timeout(10.seconds).either).isLeft)
    silent.close()
  }
}
