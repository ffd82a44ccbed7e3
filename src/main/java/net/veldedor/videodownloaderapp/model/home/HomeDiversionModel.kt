/*
 * Declares a class with no properties, constructor arguments or methods.
 */
package net.veldedor.videodownloaderapp.model.home

class HomeDiversionModel
