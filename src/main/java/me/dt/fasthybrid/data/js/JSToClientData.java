package me.dt.fasthybrid.data.js;

/** The data of a page script's call that a business response echoes back (serialized with Gson). */
public class JSToClientData {
}
