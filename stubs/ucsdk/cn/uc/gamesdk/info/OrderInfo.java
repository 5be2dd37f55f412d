// Stand-in for the UC game SDK (a sign-in and billing service), not the real one: only the members UCPlatform calls.
package cn.uc.gamesdk.info;

public class OrderInfo {
}
