package cn.sylatec.medicinehelper.user;

import cn.sylatec.testing.ServerRule;

/**
 * The server stand-in answering and a sample account signed in before each test (doctor_li unless
 * another is named); signed out after it.
 * <pre>
 * &#64;Rule public SignedInRule signedIn = new SignedInRule();
 * </pre>
 */
public class SignedInRule extends ServerRule {
    private final String username;
    private final String password;

    public SignedInRule() {
        this(UserTestSupport.USER, UserTestSupport.PASSWORD);
    }

    public SignedInRule(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected void before() {
        super.before();
        UserTestSupport.signIn(username, password);
    }

    @Override
    protected void after() {
        UserTestSupport.signOut();
    }
}
