// Stand-in for Architectury API: written from galroro's call sites.
package dev.architectury.utils;

/** The logical side code runs on. */
public enum Env {
    CLIENT, SERVER
}
