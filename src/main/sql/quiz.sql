-- The database shipped in the assets (android.databaseName): the build makes it with sqlite3.
-- Flags are INTEGER 0/1; a to-one relationship is the "<Target>_<relationship>_ID" column, -1 when empty.
-- Archived values are SQLObjectArchiver's {"class": ..., "data": ...} text.
PRAGMA user_version = 6;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE User (_id INTEGER PRIMARY KEY AUTOINCREMENT, avatarDigest TEXT, email TEXT, login TEXT,
  loginComplete INTEGER NOT NULL DEFAULT 0, pushToken TEXT, uid TEXT, userFriends TEXT,
  userNotifiedWrongPlatformVersion INTEGER NOT NULL DEFAULT 0, Learner_learner_ID INTEGER DEFAULT -1);

CREATE TABLE Learner (_id INTEGER PRIMARY KEY AUTOINCREMENT, bestScore INTEGER DEFAULT -1,
  currentRightAnswersSeries INTEGER DEFAULT 0, currentScore INTEGER DEFAULT 0, lastPushRefreshTimestamp INTEGER DEFAULT 0,
  level INTEGER DEFAULT 1, maxRightAnswersSeries INTEGER DEFAULT 0, quizCount INTEGER DEFAULT 0, ranking INTEGER DEFAULT 0,
  totalScore INTEGER DEFAULT 0, uid TEXT, worstScore INTEGER DEFAULT -1, User_user_ID INTEGER DEFAULT -1);

CREATE TABLE Session (_id INTEGER PRIMARY KEY AUTOINCREMENT, activityId TEXT, badges TEXT, canBeUploaded INTEGER DEFAULT 0,
  created INTEGER DEFAULT 0, duelData TEXT, duelMessage TEXT, hostSessionId TEXT, learnerId TEXT, level INTEGER DEFAULT 0,
  opponentId TEXT, points INTEGER DEFAULT 0, progress REAL DEFAULT 0, questions TEXT, score INTEGER DEFAULT 0,
  time REAL DEFAULT 0, trainingId TEXT, type TEXT, uid TEXT, uploading INTEGER DEFAULT 0);

CREATE TABLE Badge (_id INTEGER PRIMARY KEY AUTOINCREMENT, condition TEXT, scoreBonus INTEGER DEFAULT 0,
  type INTEGER NOT NULL DEFAULT 0, uid TEXT, unlocked INTEGER NOT NULL DEFAULT 0, Training_training_ID INTEGER DEFAULT -1);

CREATE TABLE QuizConfiguration (_id INTEGER PRIMARY KEY AUTOINCREMENT, drawMethod TEXT, endDate INTEGER DEFAULT 0,
  maxRunCout INTEGER DEFAULT 0, quizDuration INTEGER DEFAULT 0, quizEndCondition TEXT, quizQuestionsCount INTEGER DEFAULT 0,
  startDate INTEGER DEFAULT 0, QuestionCategory_questionCategory_ID INTEGER DEFAULT -1);

CREATE TABLE Training (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, version INTEGER NOT NULL DEFAULT 0,
  accessible INTEGER NOT NULL DEFAULT 0, currentLanguageCode TEXT, defaultLanguageCode TEXT NOT NULL,
  availableLanguagesCodes TEXT, TrainingUpdate_update_ID INTEGER DEFAULT -1);

CREATE TABLE TrainingUpdate (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetsManifest TEXT, changelog TEXT,
  downloadedSize INTEGER DEFAULT 0, requiredPlatformVersion INTEGER DEFAULT 3, rootURL TEXT, status INTEGER NOT NULL DEFAULT 0,
  trainingManifest TEXT, updateSize INTEGER DEFAULT 0, userNotifiedNotEnoughSpace INTEGER DEFAULT 0, version INTEGER DEFAULT 0,
  Training_training_ID INTEGER DEFAULT -1);

CREATE TABLE QuestionCategory (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, tag TEXT, name TEXT, image TEXT,
  position INTEGER DEFAULT 0, questionsCount INTEGER NOT NULL DEFAULT 0, answeredQuestions INTEGER DEFAULT 0,
  progress REAL DEFAULT 0, score INTEGER DEFAULT 0, quizCount INTEGER DEFAULT 0, completed INTEGER NOT NULL DEFAULT 0,
  unlocked INTEGER NOT NULL DEFAULT 1, Training_training_ID INTEGER DEFAULT -1,
  QuizConfiguration_quizConfiguration_ID INTEGER DEFAULT -1);

CREATE TABLE Question (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, question TEXT, image TEXT,
  comment TEXT NOT NULL DEFAULT '', commentLink TEXT, position INTEGER NOT NULL DEFAULT 0,
  presentedCount INTEGER NOT NULL DEFAULT 0, rightAnswered INTEGER NOT NULL DEFAULT 0,
  QuestionCategory_questionCategory_ID INTEGER NOT NULL);
CREATE INDEX Question_category ON Question(QuestionCategory_questionCategory_ID);

CREATE TABLE Answer (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, caption TEXT NOT NULL, correct INTEGER NOT NULL DEFAULT 0,
  position INTEGER DEFAULT 0, Question_question_ID INTEGER NOT NULL);
CREATE INDEX Answer_question ON Answer(Question_question_ID);

INSERT INTO Training (_id, uid, version, accessible, currentLanguageCode, defaultLanguageCode, availableLanguagesCodes) VALUES
 (1, 'quiz-example-training', 1, 1, NULL, 'en', '{"class":"com.cylelix.quiz.core.utils.ArchivableList","data":{"items":["en","fr"]}}');

INSERT INTO QuestionCategory (_id, uid, tag, name, image, position, questionsCount, unlocked, Training_training_ID) VALUES
 (1, 'cat-science', 'science', 'Science', 'picto_category_science', 0, 6, 1, 1),
 (2, 'cat-geography', 'geography', 'Geography', 'picto_category_geography', 1, 6, 1, 1);

INSERT INTO Question (_id, uid, question, image, comment, commentLink, position, QuestionCategory_questionCategory_ID) VALUES
 (1, 'q-sci-1', 'What is the chemical symbol of water?', NULL, 'Two hydrogen atoms and one oxygen atom.', NULL, 0, 1),
 (2, 'q-sci-2', 'Which planet is the largest of the solar system?', NULL, 'Jupiter is a gas giant, more than 300 times as heavy as the Earth.', 'https://en.wikipedia.org/wiki/Jupiter', 1, 1),
 (3, 'q-sci-3', 'How many legs does an insect have?', NULL, 'Insects have three pairs of legs.', NULL, 2, 1),
 (4, 'q-sci-4', 'What gas do plants take in for photosynthesis?', NULL, 'Plants turn carbon dioxide and water into sugar and oxygen.', NULL, 3, 1),
 (5, 'q-sci-5', 'At what temperature does water boil at sea level?', NULL, '100 degrees Celsius, or 212 degrees Fahrenheit.', NULL, 4, 1),
 (6, 'q-sci-6', 'Which organ pumps the blood?', NULL, 'The heart beats about 100,000 times a day.', NULL, 5, 1),
 (7, 'q-geo-1', 'What is the capital of France?', NULL, 'Paris has been the capital for most of the last thousand years.', NULL, 0, 2),
 (8, 'q-geo-2', 'Which is the longest river in the world?', NULL, 'The Nile and the Amazon are both about 6,500 km long.', NULL, 1, 2),
 (9, 'q-geo-3', 'On which continent is Kenya?', NULL, 'Kenya lies in East Africa, on the equator.', NULL, 2, 2),
 (10, 'q-geo-4', 'Which ocean is the largest?', NULL, 'The Pacific covers about a third of the Earth.', NULL, 3, 2),
 (11, 'q-geo-5', 'What is the highest mountain on Earth?', NULL, 'Mount Everest rises 8,849 m above sea level.', NULL, 4, 2),
 (12, 'q-geo-6', 'Which country has the most inhabitants?', NULL, 'India passed China in 2023.', NULL, 5, 2);

INSERT INTO Answer (uid, caption, correct, position, Question_question_ID) VALUES
 ('a-1-1', 'H2O', 1, 0, 1), ('a-1-2', 'CO2', 0, 1, 1), ('a-1-3', 'O2', 0, 2, 1),
 ('a-2-1', 'Saturn', 0, 0, 2), ('a-2-2', 'Jupiter', 1, 1, 2), ('a-2-3', 'Neptune', 0, 2, 2),
 ('a-3-1', 'Four', 0, 0, 3), ('a-3-2', 'Eight', 0, 1, 3), ('a-3-3', 'Six', 1, 2, 3),
 ('a-4-1', 'Carbon dioxide', 1, 0, 4), ('a-4-2', 'Nitrogen', 0, 1, 4), ('a-4-3', 'Helium', 0, 2, 4),
 ('a-5-1', '90 degrees', 0, 0, 5), ('a-5-2', '100 degrees', 1, 1, 5), ('a-5-3', '120 degrees', 0, 2, 5),
 ('a-6-1', 'The lungs', 0, 0, 6), ('a-6-2', 'The liver', 0, 1, 6), ('a-6-3', 'The heart', 1, 2, 6),
 ('a-7-1', 'Paris', 1, 0, 7), ('a-7-2', 'Lyon', 0, 1, 7), ('a-7-3', 'Marseille', 0, 2, 7),
 ('a-8-1', 'The Danube', 0, 0, 8), ('a-8-2', 'The Nile', 1, 1, 8), ('a-8-3', 'The Seine', 0, 2, 8),
 ('a-9-1', 'Asia', 0, 0, 9), ('a-9-2', 'South America', 0, 1, 9), ('a-9-3', 'Africa', 1, 2, 9),
 ('a-10-1', 'The Pacific', 1, 0, 10), ('a-10-2', 'The Atlantic', 0, 1, 10), ('a-10-3', 'The Indian Ocean', 0, 2, 10),
 ('a-11-1', 'Mont Blanc', 0, 0, 11), ('a-11-2', 'Mount Everest', 1, 1, 11), ('a-11-3', 'Kilimanjaro', 0, 2, 11),
 ('a-12-1', 'India', 1, 0, 12), ('a-12-2', 'The United States', 0, 1, 12), ('a-12-3', 'Brazil', 0, 2, 12);

-- The badges QuestionCategory.generateBadges makes for each category, and the aggregate badge of each
-- of their types. Aggregates come first: QuizManager checks the badges in reverse id order, so an
-- aggregate sees the badges won in the same quiz.
INSERT INTO Badge (uid, type, scoreBonus, unlocked, Training_training_ID, condition) VALUES
 ('quiz-example-training-FlawlessBadgeCondition-Aggregate', 0, 100, 0, 1, '{"class":"com.cylelix.quiz.core.data.badgeCondition.AggregateBadgeCondition","data":{"badgesUID":["FlawlessBadgeCondition-0-cat-science","FlawlessBadgeCondition-1-cat-geography"]}}'),
 ('quiz-example-training-TimeBadgeCondition-Aggregate', 0, 100, 0, 1, '{"class":"com.cylelix.quiz.core.data.badgeCondition.AggregateBadgeCondition","data":{"badgesUID":["TimeBadgeCondition-0-cat-science","TimeBadgeCondition-1-cat-geography"]}}'),
 ('TimeBadgeCondition-0-cat-science', 2, 50, 0, 1, '{"class":"com.cylelix.quiz.core.data.badgeCondition.TimeBadgeCondition","data":{"questionCategoryUID":"cat-science","questionCategoryName":"Science","speedThreshold":30}}'),
 ('FlawlessBadgeCondition-0-cat-science', 1, 20, 0, 1, '{"class":"com.cylelix.quiz.core.data.badgeCondition.FlawlessBadgeCondition","data":{"questionCategoryUID":"cat-science","questionCategoryName":"Science"}}'),
 ('TimeBadgeCondition-1-cat-geography', 2, 50, 0, 1, '{"class":"com.cylelix.quiz.core.data.badgeCondition.TimeBadgeCondition","data":{"questionCategoryUID":"cat-geography","questionCategoryName":"Geography","speedThreshold":30}}'),
 ('FlawlessBadgeCondition-1-cat-geography', 1, 20, 0, 1, '{"class":"com.cylelix.quiz.core.data.badgeCondition.FlawlessBadgeCondition","data":{"questionCategoryUID":"cat-geography","questionCategoryName":"Geography"}}');
