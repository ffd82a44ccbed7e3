package net.veldedor.videodownloaderapp.model.event

/**
 * Empty marker class: an instance carries no data, only its type.
 */
class CloseWebviewEvent {
}
