package me.dt.fasthybrid.data.client;

/** The base of the data a client response carries to the page's script (serialized with Gson). */
public class ClientToJSBaseData {
}
