/*
 * Turns an AmazonSecurity setting into an AWS SDK credentials provider inside a ZIO Scope, so
 * closeable providers and the STS client are closed when the scope ends. Profile, default chain,
 * assumed role and fixed keys each get their own provider, while IAMAnywhere fails.
 */
package io.alrelin.glue

import software.amazon.awssdk.auth.credentials._
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest
import zio.{RIO, ZIO}

object CredentialsProvider {

  def create(amazonSecurity: AmazonSecurity): RIO[zio.Scope, AwsCredentialsProvider] = {
    amazonSecurity match {
      case AmazonSecurity.FromContext(Some(profile)) => ZIO.fromAutoCloseable(ZIO.attempt(ProfileCredentialsProvider.create(profile)))

      case AmazonSecurity.FromContext(None) => ZIO.fromAutoCloseable(ZIO.attempt(DefaultCredentialsProvider.builder().build()))

      case AmazonSecurity.FromRole(role) =>
        // Creating an autocloseable provider that calls STS to assume a role
        for {
          // The STS client is acquired first, so the scope closes it only after the provider that
          // uses it.
          stsClient <- ZIO.fromAutoCloseable(ZIO.attemptBlocking(StsClient.create()))
          // The session name is fixed, and the provider reissues this request whenever it
          // refreshes credentials.
          request = AssumeRoleRequest.builder().roleArn(role).roleSessionName("alrelin").build()
          provider <- ZIO.fromAutoCloseable(
                        ZIO.attemptBlocking(
                          StsAssumeRoleCredentialsProvider.builder().refreshRequest(request).stsClient(stsClient).build()
                        )
                      )
        } yield provider

      // Static keys need no closing, so no finalizer is attached to this provider.
      case AmazonSecurity.Credentials(accessKeyId, secretKey) =>
        ZIO.attempt(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretKey)))

      case _: AmazonSecurity.IAMAnywhere =>
        ZIO.fail(new RuntimeException("IAM anywhere authentication is not supported yet"))
    }

  }
}
