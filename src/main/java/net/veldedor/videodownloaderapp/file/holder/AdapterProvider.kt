/*
 * Gives access to a FileListAdapter; FileListAdapter implements it by returning itself.
 */
package net.veldedor.videodownloaderapp.file.holder

interface AdapterProvider {
    fun getAdapter(): FileListAdapter
}
