/*
 * Turns ChordPro-style song text into plain text with each chord line printed above its lyric
 * line. handleChordProConversion works one line at a time in two passes. First, brace tokens such
 * as {title: ...}, {soc} or {soh}...{eoh} are rewritten into labels or plain text. Then bracketed
 * chords in the rewritten line are moved onto a separate chord line whose spacing lines each chord
 * up with the lyric text that followed it. Output lines end in "\r\n". If no token or chord is
 * found anywhere, the input is returned unchanged.
 */
package com.Branedor.PickinAndGrinninSongbook.chords;

import android.util.Log;

import com.Branedor.PickinAndGrinninSongbook.util.StringUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//이 코드는 ChordPro 파일 형식을 처리하고, 파싱된 데이터를 변환하는 유틸리티 클래스입니다.
public class ChordProUtil {
    private static final Pattern CHORDPRO_TOKEN_PATTERN;
    private static final Pattern CHORDPRO_CHORD_PATTERN;
    private static final Pattern CHORD_PATTERN;
    private static final String CHORD_REGEX_STRING = "[A-Ga-g][Mmajin#b76su24dg+]*(?:(\\/[a-gA-G]?[Mmajin#b76su24dg+]*))?";
    private static final String NUMBER_REGEX_STRING = "<?[-+]?[0-9][.0-9\\^*]*['{0,3}]*";
    private static final String COMBO_REGEX;

    static {
        // The reluctant ".*?" ends a token at the first closing brace, so several tokens on one
        // line are found one after another. Only tokens whose first letter is in the class are
        // matched; any other brace text stays as ordinary text.
        CHORDPRO_TOKEN_PATTERN = Pattern.compile("\\{[aAhHtkKoOTsSeEcCyY].*?\\}");
        // Two alternatives, each wrapped in literal square brackets: a chord name in the
        // CHORD_REGEX_STRING grammar, or a number token, so both "[Am7]" and "[5]" are matched.
        COMBO_REGEX = "\\[[A-Ga-g][Mmajin#b76su24dg+]*(?:(\\/[a-gA-G]?[Mmajin#b76su24dg+]*))?\\]|\\[<?[-+]?[0-9][.0-9\\^*]*['{0,3}]*\\]";
        CHORDPRO_CHORD_PATTERN = Pattern.compile(COMBO_REGEX);
        CHORD_PATTERN = Pattern.compile(CHORD_REGEX_STRING);
    }
    //패턴 상수 정의
        //CHORDPRO_TOKEN_PATTERN: 괄호로 감싸진 Chordpro 토큰을 검출하는 패턴을 정의합니다.
        //COMBO_REGEX: 화음과 숫자 패턴을 검출하는 패턴을 정의합니다.
        //CHORDPRO_CHORD_PATTERN: 화음 패턴을 검출하는 패턴을 정의합니다.
        // CHORD_PATTERN: 화음 패턴을 검출하는 패턴을 정의합니다.
        //즉, 이 코드는 ChordPro 파일 형식을 처리하기 위해 필요한 패턴을 정의합니다.

    public static boolean isAChord(String chordCandidate) {
        // CHORD_PATTERN is the bare-chord grammar and matches() the whole string, so "C" and
        // "Am7" are true while "[C]" and "Cat" are false.
        return CHORD_PATTERN.matcher(chordCandidate).matches();
    }
    //문자열이 화음 패턴을 따르는지 확인합니다.

    public static String handleChordProConversion(String input) {
        boolean foundCP = false;
        StringBuilder cpBuild = new StringBuilder();
        String[] lines = StringUtil.split(input, "\n");
        for (String line : lines) {
            // These lines are dropped from the output, not copied.
            if (line.length()>0 && line.charAt(0) == '#') //지표행(#Whatever) 처리
                continue;
            // Set only when a comment token is the first token on the line. The line is then
            // written with a blank line before it.
            boolean commentLine=false; //행의 첫 토큰이 주석이면 별도의 줄로 출력합니다
            Matcher tokenMatcher=CHORDPRO_TOKEN_PATTERN.matcher(line);
            if (tokenMatcher.find()) {
                StringBuilder tmpBuild=new StringBuilder();
                int lastEnd=0;
                boolean startOfLine=true;
                String remainder;
                // remainder is recomputed for every token, so after the loop it holds the trimmed
                // text after the last token. Text between two tokens is copied only by the comment
                // case.
                do {
                    String token=line.substring(tokenMatcher.start(), tokenMatcher.end());
                    remainder=line.substring(tokenMatcher.end()).trim();
                    if (token.contains(":")) { //구문에 콜론이 있습니다. 이것은 값 없는 단순구문이 아니다
                        // The label is the text between '{' and the first ':', and the value runs
                        // up to the first '}'. For example, "{title: Amazing Grace}" gives label
                        // "title" and value "Amazing Grace", and only the value is kept.
                        String label=token.substring(token.indexOf('{')+1, token.indexOf(':')).trim();
                        String value=token.substring(token.indexOf(':')+1, token.indexOf('}')).trim();
                        switch (label.toLowerCase(Locale.US)) {
                            case "k":
                            case "key":
                                tmpBuild.append("Key:");
                                tmpBuild.append(value);
                                break;
                            case "tempo":
                                tmpBuild.append("Tempo:");
                                tmpBuild.append(value);
                                break;
                            case "t":
                            case "title":
                            case "subtitle":
                            case "su":
                            case "st":
                            case "album":
                            case "artist":
                            case "year":
                            case "time":
                                tmpBuild.append(value);
                                break;
                            case "c":
                            case "comment":
                                // lastEnd is the end of the previous token, or 0 for the first
                                // one. This copies any lyric text sitting between that point and
                                // the comment token.
                                if ((line.length()>lastEnd) && (lastEnd!=tokenMatcher.start())) { //앞에 텍스트가 더 있으면 함께 추가합니다.
                                    tmpBuild.append(line.substring(lastEnd, tokenMatcher.start()));
                                }
                                tmpBuild.append(value);
                                commentLine=startOfLine;
                                break;
                            case "sov":
                            case "start_of_verse":
                                tmpBuild.append(value);
                                // The check runs on the whole builder. For "{sov: 3}" on its own,
                                // the builder is "3" and becomes "\r\nVerse 3". An empty builder
                                // also matches the pattern, but parseInt throws; the exception is
                                // logged and the builder is left as it was.
                                if (tmpBuild.toString().matches("[0-9]*")) {
                                    try {
                                        int verseNum=Integer.parseInt(tmpBuild.toString());
                                        tmpBuild=new StringBuilder(String.format(Locale.US, "\r\nVerse %d", verseNum));
                                    } catch (NumberFormatException e) {
                                        Log.d("Invalid verse num", e.getMessage());
                                    }
                                }
                                tmpBuild.append("\r\n");
                                break;
                            default: //다른 정보 구문은 구문분석되지 않습니다. 우리는 그것을 유지합니다
                                // Labels not listed above keep the raw line unchanged.
                                tmpBuild=new StringBuilder(line);
                                break;
                        }
                    } else { //구문에 컨텐츠 이외의 콜론이 없기 때문에 별도 처리합니다.
                        int infoType;
                        // A token without a colon is identified by its lowercased text between the
                        // braces.
                        switch(token.substring(token.indexOf('{')+1, token.indexOf('}')).toLowerCase()
                                .toLowerCase(Locale.US)) { //토큰 종류 결정
                            case "soc": infoType=0; break;
                            case "start_of_chorus": infoType=1; break;
                            case "eoc": infoType=2; break;
                            case "end_of_chorus": infoType=3; break;
                            case "eov": infoType=4; break;
                            case "end_of_verse": infoType=5; break;
                            case "sot": infoType=6; break;
                            case "start_of_tab": infoType=7; break;
                            case "eot": infoType=8; break;
                            case "end_of_tab": infoType=9; break;
                            case "eoh": infoType=10; break;
                            case "sov": infoType=11; break;
                            case "start_of_verse": infoType=12; break;
                            case "soh": infoType=13; break;
                            default: infoType=-1; break; //구문을 구문분석할 수 없습니다!
                        }
                        // Only the start-of-verse and start-of-chorus forms write a heading. The
                        // end and tab markers add nothing, so those tokens simply disappear from
                        // the line.
                        switch(infoType) {
                            case 12:
                            case 11:
                                tmpBuild=new StringBuilder("Verse:\r\n");
                                break; //Sov
                            case 0:
                            case 1:
                                tmpBuild=new StringBuilder("Chorus:\r\n");
                                break; //Soc
                            case 4: break; //Eov
                            case 3: break; //Eoc
                            case 9: break; //Eot
                            case 8: break; //Eot
                            case 7: break; //Sot
                            case 6: break; //Sot
                            case 5: break; //Eov
                            case 10: break; //Eoh
                            case 13: //Soh
                                // Adding 5 skips the "{soh}" text itself. For "{soh}Loud{eoh}
                                // rest", cont is 5 and end is 9, so "Loud" is appended. The later
                                // {eoh} token adds nothing, and " rest" comes back as the
                                // remainder.
                                int cont=line.indexOf("{soh}")+5;
                                int end=line.indexOf("{eoh}");
                                // Without a later {eoh}, the highlight runs to the end of the line,
                                // and that text is not added again as the remainder.
                                if ((end==0) || (end<cont)) {
                                    end=line.length();
                                    remainder="";
                                }
                                tmpBuild.append(line.substring(cont, end).trim());
                                break; //Soh
                            case 2: break; //Eoc
                            case -1:
                            default: tmpBuild=new StringBuilder(line); break;
                        }
                    }
                    lastEnd=tokenMatcher.end();
                    startOfLine=false;
                } while (tokenMatcher.find());
                if (remainder.length()>0) {
                    tmpBuild.append(remainder);
                }
                line=tmpBuild.toString();
                foundCP=true;
            } //화음을 가사 위 줄로 추출합니다.
            // This runs on the line as rewritten by the token pass, so chords inside kept text are
            // also extracted.
            Matcher chordMatcher=CHORDPRO_CHORD_PATTERN.matcher(line);
            if (chordMatcher.find()) {
                StringBuilder chordLine=new StringBuilder();
                String lyricLine="";
                int lastEnd =0;
                do {
                    // Worked example: for "[G]Amazing [D]grace", the first match adds no lyric
                    // text and makes the chord line "G ". The second match adds "Amazing " (8
                    // characters), pads the chord line to "G      " and appends "D". The result is
                    // chord line "G      D" over lyric line "Amazing grace".
                    lyricLine+=line.substring(lastEnd, chordMatcher.start());
                    // Padding places each chord at the column where its lyric text starts in
                    // lyricLine.
                    while (chordLine.length()<lyricLine.length()) { //chordLine이 아직 lyricLine만큼 멀지 않습니다.
                        chordLine.append(" ");
                    }
                    chordLine=new StringBuilder(chordLine.toString()
                            .concat(line.substring(chordMatcher.start()+1, chordMatcher.end()-1)));
                    // The trailing space keeps chords with no lyrics between them apart, so
                    // "[G][D]" gives "G D".
                    chordLine.append(" "); //공백 표시
                    lastEnd=chordMatcher.end();
                } while (chordMatcher.find());
                if (lastEnd<line.length()) lyricLine+=line.substring(lastEnd);
                // Removes the padding spaces left after the last chord.
                while (chordLine.toString().endsWith(" ")) {
                    chordLine=new StringBuilder(chordLine.substring(0, chordLine.length()-1));
                }
                cpBuild.append(chordLine);
                cpBuild.append("\r\n");
                cpBuild.append(lyricLine);
                cpBuild.append("\r\n");
                foundCP=true;
            } else if (commentLine) { //주석 행은 별도의 줄에 추가합니다
                cpBuild.append("\r\n");
                cpBuild.append(line);
                cpBuild.append("\r\n");
            } else { //대괄호로 문자 검색 안 함
                cpBuild.append(line);
                cpBuild.append("\r\n");
            }
        }
        // foundCP is set by either pass. Without it, the original text is returned as is, so '#'
        // lines and the original line endings are preserved.
        if (foundCP) {
            return cpBuild.toString();
        } else {
            return input;
        }
    }
}
