package jp.co.solsalix.opengate.exception;

/**
 * ログイン失敗を表す例外クラス
 */
public class FailLoginException extends Exception {}
