/*
 * Return type of the file-sending task; it declares no members.
 */
package com.braledex.crossroads.iris.servers.core.files;

public class ServerFilesResponse {
}
