// Stand-in for AWS STS and Glue on 127.0.0.1, not AWS.
package io.alrelin.glue

import com.sun.net.httpserver.HttpServer
import java.net.{InetSocketAddress, URLDecoder}
import java.time.Instant

object AwsStandIn {
  def main(args: Array[String]): Unit = start(args(0).toInt, args.tail)

  def start(port: Int, databases: Seq[String]) = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", exchange => {
      val form = new String(exchange.getRequestBody.readAllBytes).split('&').map(_.split('=')).collect {
        case Array(key, value) => key -> URLDecoder.decode(value, "UTF-8")
      }.toMap
      val id = java.util.UUID.randomUUID
      exchange.sendResponseHeaders(200, 0)
      // Signatures go unchecked and every X-Amz-Target request gets the database list, whereas AWS
      // verifies signatures and dispatches on the target.
      exchange.getResponseBody.write((if (exchange.getRequestHeaders.containsKey("X-Amz-Target")) databases.map(n => s"""{"Name":"$n"}""").mkString("""{"DatabaseList":[""", ",", "]}")
        else s"<AssumeRoleResponse><AssumeRoleResult><Credentials><AccessKeyId>$id</AccessKeyId><SecretAccessKey>$id</SecretAccessKey><SessionToken>" +
          s"${form("RoleArn")}/${form("RoleSessionName")}/$id</SessionToken><Expiration>${Instant.now.plusSeconds(form.getOrElse("DurationSeconds", "3600").toLong)}" +
          "</Expiration></Credentials></AssumeRoleResult></AssumeRoleResponse>").getBytes)
      exchange.close()
    })
    server.start()
    server
  }
}
