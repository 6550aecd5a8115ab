/* Stand-in for Mojang's ProfileResult (plain). */
package com.mojang.authlib.services;

public class ProfileResult {
}
