/*
 * Builds a Glue async client in a ZIO Scope, taking its credentials from
 * CredentialsProvider.create and its HTTP transport from a Netty client builder. The credentials
 * provider is acquired before the client, so the scope closes the client first and the provider
 * after it.
 */
package io.alrelin.glue

import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient
import software.amazon.awssdk.services.glue.GlueAsyncClient
import zio.{Duration, RIO, Scope, ZIO}

object GlueClient {

  def createAsync(
      amazonSecurity: AmazonSecurity,
      region: Region,
      maybeTimeout: Option[Duration]
  ): RIO[Scope, GlueAsyncClient] =
    for {
      provider <- CredentialsProvider.create(amazonSecurity)
      client <- ZIO.fromAutoCloseable(
                  ZIO.attemptBlocking(
                    GlueAsyncClient
                      .builder()
                      .credentialsProvider(provider)
                      .httpClientBuilder {
                        val builder = NettyNioAsyncHttpClient.builder()
                        // With no timeout the builder keeps the Netty defaults; a single value
                        // sets the read, write and connection timeouts alike.
                        maybeTimeout.foreach { timeout =>
                          builder
                            .readTimeout(timeout)
                            .writeTimeout(timeout)
                            .connectionTimeout(timeout)
                        }
                        builder
                      }
                      .region(region)
                      .build()
                  )
                )
    } yield client

}
