package com.Branedor.PickinAndGrinninSongbook.billing;

/**
 * Carries an IabResult so callers can read the billing response code as well as the message.
 */
public class IabException extends Exception {
//    IAB 예외(IabException) 클래스입니다. 이 예외 클래스는 인앱 결제 중 발생한 예외 정보를 전달하는 데 사용됩니다.
    //    IabException 클래스는 Exception 클래스를 확장한 클래스 입니다.
    IabResult mResult;
    //mResult라는 멤버 변수를 선언

    public IabException(IabResult r) {
        this(r, null);
    }
    //인자로 IabResult 객체를 받아서 생성자를 정의

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    //인자로 int형 응답 코드와 String형 메시지를 받아서 생성자를 정의

    public IabException(IabResult r, Exception cause) {
        // The result must be non-null, because the exception message is taken from it.
        super(r.getMessage(), cause);
        mResult = r;
    }
    //인자로 IabResult 객체와 Exception 객체를 받아서 생성자를 정의

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    //인자로 int형 응답 코드와 String형 메시지, Exception 객체를 받아서 생성자를 정의

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
    //IAB 예외 객체에서 예외 정보를 나타내는 IabResult 객체를 반환
}
