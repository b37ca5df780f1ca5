/*
 * Prints the name of each Glue database: the first argument is the region, an optional second
 * argument names the credentials profile, and no client timeout is set.
 */
package io.alrelin.glue

import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.glue.model.GetDatabasesRequest
import zio._

object Example extends ZIOAppDefault {
  def run = for {
    args <- getArgs
    // lift(1) gives None when only a region is passed, while args.head fails when there are no
    // arguments at all.
    client <- GlueClient.createAsync(AmazonSecurity.FromContext(args.lift(1)), Region.of(args.head), None)
    databases <- ZIO.fromCompletableFuture(client.getDatabases(GetDatabasesRequest.builder.build))
  } yield databases.databaseList.forEach(database => println(database.name))
}
