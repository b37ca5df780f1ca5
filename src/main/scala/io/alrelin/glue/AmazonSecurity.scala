/*
 * Sealed set of credential sources (profile, assumed role, fixed keys, IAM Anywhere), so a match
 * over them can be checked for exhaustiveness.
 */
package io.alrelin.glue

sealed trait AmazonSecurity

object AmazonSecurity {
  case class FromContext(profile: Option[String]) extends AmazonSecurity
  case class FromRole(role: String) extends AmazonSecurity
  case class Credentials(accessKeyId: String, secretKey: String) extends AmazonSecurity
  case class IAMAnywhere() extends AmazonSecurity
}
